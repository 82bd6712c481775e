/*
 * Contract for download engines: export turns an ArgsBean into a file path.
 */
package down.export;

/**
 * 下载引擎接口：按参数生成文件，返回文件路径，失败返回 null
 */
public interface Strategy {

	public String export(ArgsBean args) throws Exception;

}
