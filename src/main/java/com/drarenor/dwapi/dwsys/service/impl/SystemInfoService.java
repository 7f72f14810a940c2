/*
 * Measures host CPU, memory and disk usage as integer percentage strings through OSHI, and returns
 * the text of deployment files found under an Update directory resolved from the process working
 * directory. getPerformance builds one SystemInfo and passes its parts to getCpu, getMem and
 * getDisk in turn. getDisk compares file store mounts against a working directory captured once
 * when the class loads. The file readers all build their paths through getUpdatePath, and
 * getInstallLog parses Install.log as JSON to pick an entry by deploy_version. Most public methods
 * wrap their result with DWServiceResultBuilder and the "msg001" text.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.dwapi.dwsys.service.ISystemInfoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.util.Util;

/**
 * Reports host CPU, memory and disk usage through OSHI, and reads deployment files from the
 * Drarenor/Update directory one level above the working directory.
 */
public class SystemInfoService implements ISystemInfoService {
	Log log = LogFactory.getLog(SystemInfoService.class);
	/**
	 * Resolved once at class load, so later working directory changes are ignored. The trailing
	 * "." stays in the path, e.g. /opt/app/.
	 */
	private static File runningPath = new File(".").getAbsoluteFile();
	private static String runningPathStr = runningPath.toString();
    /**
     * Supplies the "msg001" text placed in each success response.
     */
    @Autowired
    private MessageSource messageSource;

	@Override
	public Object getPerformance() throws Exception {
		//仅回传数据
		Map<String,Object> result = new HashMap<>();

		// One SystemInfo serves both the hardware probes and the OS file system lookup below.
		SystemInfo si = new SystemInfo();
		HardwareAbstractionLayer hal = si.getHardware();
		
		//CPU负载:cpuLoadAvg,xx%
		String cpuLoadAvg =(String)getCpu(hal.getProcessor());
		result.put("cpuLoadAvg", cpuLoadAvg);
		
		//内存使用量:memUsage,xx%
		String memUsage = (String)getMem(hal.getMemory());
		result.put("memUsage", memUsage);
		
		//硬盘使用量:diskUsage,xx%
		String diskUsage = (String)getDisk(si.getOperatingSystem().getFileSystem());
		// getDisk returns "" when no file store matches, and only the disk value gets this
		// fallback.
		if(StringUtils.isBlank(diskUsage)) diskUsage = "invalid";
		
		result.put("diskUsage", diskUsage);

        //return results in dwapi style ======================================
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001",null,null), result);
	}
	
	/**
	 * 取得带快照间隔的cpu使用量
	 * @param cpu : 处理器对象
	 * @return cpu使用量,%
	 * @throws InterruptedException
	 */
	private Object getCpu(CentralProcessor cpu) throws InterruptedException {
		
		long[] prevTicks = cpu.getSystemCpuLoadTicks();
		// Wait a second...
		Util.sleep(1000);
		// The load is the share of busy ticks between the two snapshots, from 0 to 1. It is
		// truncated after scaling, e.g. 0.237 gives 23.
		int sysCpuLoad = (int)(cpu.getSystemCpuLoadBetweenTicks(prevTicks) * 100);
		
		String result = String.valueOf(sysCpuLoad);
		log.debug("CPU load:" + result);
		return result;
	}
	
	/**
	 * 取得内存使用量,.%
	 * @param memory : 内存对象
	 * @return 内存使用量.%
	 * @throws InterruptedException
	 */
	private Object getMem(GlobalMemory memory) throws InterruptedException {
		
		double orgMemTotal = memory.getTotal()*1.0 / 1024 / 1024 / 1024;
		double orgMemAvailable = memory.getAvailable() * 1.0 / 1024 / 1024 / 1024;
		
		// Locale.ROOT keeps '.' as the decimal separator, so the formatted text parses back with
		// new Double whatever the default locale is. Both values are rounded to two decimals in
		// GiB before they are divided.
		double memTotal = new Double(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(orgMemTotal));
		double memAvailable = new Double(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(orgMemAvailable));
		
		// Example: total 15.87 and available 6.35 give 40.01, truncated to 40 free, so the method
		// returns "60". Truncating the free part rounds the used part up.
		int sysMemFree = (int)((memAvailable / memTotal) * 100);
		
		return String.valueOf(100 - sysMemFree);
	}

	/**
	 * 依据硬盘启动所在位置,取得硬盘空间使用量
	 * @param fileSystem : 目前硬盘对象
	 * @return 硬盘使用空间.%
	 */
	private Object getDisk(FileSystem fileSystem) {
		String result = "";
		
		OSFileStore[] fsArray = fileSystem.getFileStores();
		String fsDescription = "";
		String fsMountName = "";
		String matchedMountName = "";
		// If several local or fixed stores match, the one with the longest mount sets the result.
		for (OSFileStore fs : fsArray) {
			fsMountName = fs.getMount();
			// A store with an empty description becomes "file system", which contains neither
			// "fixed" nor "local", so it can never match.
			fsDescription = fs.getDescription().isEmpty() ? "file system" : fs.getDescription();
			fsDescription = fsDescription.toLowerCase();
			log.debug("  fs.getDescription="+fsDescription+", mount on ("+fsMountName+")");
			
			// This is a plain string prefix test against the install path. With install path
			// /home/app/. and stores "/" and "/home", both match and "/home" replaces "/".
			if((fsDescription.contains("fixed") || fsDescription.contains("local"))
					&& getInstallPath().startsWith(fsMountName) && fsMountName.length() > matchedMountName.length()){
				matchedMountName = fsMountName;
				log.debug(" result: xx fs.getDescription="+fsDescription+", mount on ("+fsMountName+")");
				double usable = fs.getUsableSpace()*1.0 / 1024 / 1024 / 1024;
				double total = fs.getTotalSpace()*1.0 / 1024 / 1024 / 1024;
				// Uses usable space, not raw free space. Example: 120.5 of 500 GiB gives 24 free,
				// so the result is "76".
				int sysDiskFree = (int)((usable / total) * 100);
				result = String.valueOf(100 - sysDiskFree);
			}
		}
		
		return result;
	}

    @Override
    public Object getVersion() throws Exception {
        String result = getDeployVersion();
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    @Override
    public Object getUpdateLog() throws Exception {
        String result = getDeployUpdateLog();
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    @Override
    public Object getInstallHistory() throws Exception {
        String result = getDeployHistory();
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    @Override
    public Object getInstallLog(String version) throws Exception {
        String result = getDeployHistory();
        // The Install.log text is expected to be a JSON object whose "installHistory" list holds
        // maps keyed by "deploy_version".
        Map<String, Object> installHistory = DWGsonProvider.getGson().fromJson(result,Map.class);
        List<Map<String, Object>> installLogs = (List<Map<String, Object>>)installHistory.get("installHistory");
        Map<String, Object> installLog = new HashMap<String, Object>();
        for(int i = 0; i< installLogs.size(); i++){
            // There is no break, so when a version appears more than once the last entry in the
            // list wins.
            if(true == installLogs.get(i).get("deploy_version").equals(version)){
                installLog = installLogs.get(i);
            }
        }
        // An empty map means either no match or a matching entry that was itself empty, and both
        // cases return a failure result.
        if(installLog.isEmpty()){
            return DWServiceResultBuilder.build(false, "找不到此版本的安裝紀錄");
        }
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), installLog);
    }

    @Override
    public Object getDeployInformation() throws Exception {
        // Unlike the other endpoints, this returns the bare map without DWServiceResultBuilder,
        // and installHistory is the unparsed file text.
        Map<String, Object> result = new HashMap<>();
        String version = getDeployVersion();
        String installHistory = getDeployHistory();
        result.put("version", version);
        result.put("installHistory", installHistory);
        return result;
    }

    @Override
    public Object getUpdateStatus() throws Exception {
        String result = getStatus();
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    /**
     * 取得目前程式版本号
     *
     * @return: 目前程式版本号
     */
    private static String getDeployVersion() throws Exception {
        String result = "";
        String versionFileStr = "";
        // If the check fails, the path stays "" and opening it throws, so the exception reaches
        // the caller.
        if (runningPath.exists()){
            versionFileStr = getUpdatePath() + File.separator + "deploy_version.txt";
        }
        // FileReader uses the platform default charset, whereas getStatus decodes UTF-8
        // explicitly.
        try (
                BufferedReader br = new BufferedReader(new FileReader(versionFileStr));
        ) {
            // Only the first line is returned, and an empty file yields null.
            result = br.readLine();
        }
        return result;
    }

    /**
     * 取得目前程式更新状态
     *
     * @return: 目前程式更新状态
     */
    private static String getStatus() throws Exception {
        String result = "";
        String updateStatus = "";
        if (runningPath.exists()){
            updateStatus = getUpdatePath() + File.separator + "updateStatus.txt";
        }
        try (
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(updateStatus),"UTF8"));
        ) {
            // Only the first line of updateStatus.txt is returned as the status.
            result = br.readLine();
        }
        return result;
    }

    /**
     * 取得目前程式更新Log
     *
     * @return: 目前程式更新Log
     */
    private static String getDeployUpdateLog() throws Exception {
        StringBuilder content = new StringBuilder();
        String installHistoryFileStr = "";
        if (runningPath.exists()){
            installHistoryFileStr = getUpdatePath() + File.separator + "update.log";
        }
        try (
                Stream<String> stream = Files.lines( Paths.get(installHistoryFileStr), StandardCharsets.UTF_8) ) {
            // Each line gets a trailing "\n", so line endings become LF and a non-empty file's
            // text ends with a newline. An empty file yields "".
            stream.forEach(s -> content.append(s).append("\n"));
        }

        return content.toString();
    }

    /**
     * 取得目前程式安装记录
     *
     * @return: 目前程式安装记录
     */
    private static String getDeployHistory() throws Exception {
        StringBuilder content = new StringBuilder();
        String installHistoryFileStr = "";
        if (runningPath.exists()){
            installHistoryFileStr = getUpdatePath() + File.separator + "Install.log";
        }
        try (
                Stream<String> stream = Files.lines( Paths.get(installHistoryFileStr), StandardCharsets.UTF_8) ) {
            // The joined text is what getInstallLog parses as JSON and what getInstallHistory
            // returns unchanged.
            stream.forEach(s -> content.append(s).append("\n"));
        }

        return content.toString();
    }

    /**
     * <pre>
     * 取得目前程式所在路径
     * </pre>
     * @return: 目前程式所在路径
     */
    private static String getInstallPath(){
        // The value ends with the "." component, so getDisk's prefix tests and getUpdatePath both
        // work with that form.
        return runningPathStr;
    }

    /**
     * 取得目前程式更新路径
     *
     * @return: 目前程式更新路径
     */
    private static String getUpdatePath(){
        // For a working directory /opt/app this gives /opt/app/./../Drarenor/Update.
        return getInstallPath() + File.separator + ".." + File.separator + "Drarenor" + File.separator + "Update";
    }
}
