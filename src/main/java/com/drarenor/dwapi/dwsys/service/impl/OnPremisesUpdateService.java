/*
 * Records the requested update options and the requesting user as text files in an Update folder
 * beside the working directory's parent, then starts a Windows scheduled task by name. putUpdate
 * opens three files, writes them, closes them, waits three seconds and only then runs the task, so
 * the files are complete before the task starts.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.dwapi.dwsys.service.IOnPremisesUpdateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * Writes the requested update options and the requesting user to the update folder,
 * then starts the scheduled update task.
 */
public class OnPremisesUpdateService implements IOnPremisesUpdateService {

    /**
     * Resolved once when the class loads, so every later getUpdatePath call uses that working
     * directory.
     */
    private static File runningPath = new File(".").getAbsoluteFile();
    private static String runningPathStr = runningPath.toString();

    public Object putUpdate(Map<String, String> params, Map<String, String> profile) throws Exception {
        String userId = profile.get("userId");
        String userName = profile.get("userName");
        //建立檔案以計入更新選項内容
        FileWriter updateWriter = new FileWriter(getUpdatePath() + File.separator + "UpdateSed.txt", true);
        // UpdateSed.txt is opened in append mode and keeps earlier content, while userName.txt and
        // userId.txt are replaced on each call.
        OutputStreamWriter userNameWriter = new OutputStreamWriter(new FileOutputStream(getUpdatePath() + File.separator + "userName.txt"), "utf-8");
        OutputStreamWriter userIdWriter = new OutputStreamWriter(new FileOutputStream(getUpdatePath() + File.separator + "userId.txt"), "utf-8");
        if (!params.isEmpty()) {
            // Map.toString gives "{a=1, b=2}", which becomes "{a:1, b:2}"; every '=' is replaced,
            // including any inside keys or values.
            String updateContent = params.toString().replaceAll("=", ":");
            updateWriter.write(updateContent);
        }

        userNameWriter.write(userName);
        userIdWriter.write(userId);
        updateWriter.flush();
        updateWriter.close();
        userNameWriter.flush();
        userNameWriter.close();
        userIdWriter.flush();
        userIdWriter.close();

        Thread.sleep(3000);
        // exec returns without waiting for the task, so the reply is sent while the update runs.
        Runtime.getRuntime().exec("schtasks /Run /TN \"DrarenorService\\DrarenorService Update\"");


        return "開始進行更新";
    }

    private static String getInstallPath() {
        return runningPathStr;
    }

    private static String getUpdatePath() {
        // Example: a working directory of D:\svc\bin gives D:\svc\bin\.\..\Drarenor\Update, which
        // is D:\svc\Drarenor\Update.
        return getInstallPath() + File.separator + ".." + File.separator + "Drarenor" + File.separator + "Update";
    }


}
