/*
 * Picks the download server for a new task. It reads the runner and DownServerId from the args map
 * under _runner and DownServerId. If the DownServerId server has exe_strategy 1, it picks the
 * strategy-1 cluster server whose x_download_list rows carry the smallest task sum. Otherwise it
 * returns DownServerId itself.
 */
package down.action;

import cn.com.easy.annotation.Component;
import cn.com.easy.core.sql.SqlRunner;

import java.util.List;
import java.util.Map;

/**
 * 权重表类
 */
@Component("weightTable")
public class WeightTable extends AbsExportModel {
    /**
     * Returns an empty string when the query fails or finds no server. A missing DownServerId
     * under another strategy yields the text "null".
     */
    @Override
    protected String queryWeightTable(Map<String,Object> args){
        String serverId = "";
        StringBuffer sql = new StringBuffer();
        // The left join keeps servers without list rows at TASKS 0. The first row is the
        // least-loaded server, and servers with equal totals come in database order.
        sql.append("select a.id as \"ID\", case when sum(b.tasks) >0 then sum(b.tasks) else 0 end \"TASKS\" ");
        sql.append("from x_download_cluster a ");
        sql.append("left join x_download_list b on a.id = b.server_id ");
        sql.append("where a.exe_strategy = '1' ");
        sql.append("group by a.id ");
        sql.append("order by \"TASKS\" asc ");
        try {
            String strategy = getStrategy(args);
            if("1".equals(strategy)){
                SqlRunner runner = (SqlRunner) args.get("_runner");
                List res = runner.queryForMapList(sql.toString());
                if(null != res && res.size() > 0){
                    Map map = (Map)res.get(0);
                    serverId = String.valueOf(map.get("ID"));
                }
            }else{
                serverId = String.valueOf(args.get("DownServerId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverId;
    }
    
    /**
     * Returns the stored exe_strategy as text, or an empty string if the lookup throws. A missing
     * DownServerId is queried as the text "null".
     */
    private String getStrategy(Map<String,Object> args){
        String strategy = "";
        try {
            String downServerId = String.valueOf(args.get("DownServerId"));
            SqlRunner runner = (SqlRunner) args.get("_runner");
            StringBuffer sql = new StringBuffer();
            sql.append("select t.exe_strategy as \"EXE_STRATEGY\" from x_download_cluster t ");
            sql.append("where 1=1 and t.id = '"+downServerId.replace("'", "''")+"' ");
            Map map = runner.queryForMap(sql.toString());
            strategy = String.valueOf(map.get("EXE_STRATEGY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strategy;
    }
}
