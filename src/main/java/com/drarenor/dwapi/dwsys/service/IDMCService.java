/*
 * File operations that pair deleting a file with inserting and deleting log entries for it, keyed
 * by file id.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

public interface IDMCService extends DWService {

    void deleteFile(String fileId) throws Exception;

    /**
     * The log entry links fileId with fileNo.
     */
    void insertFileLog(String fileId,String fileNo) throws Exception;

    public void deleteFileLog(String fileId) throws Exception;
}
