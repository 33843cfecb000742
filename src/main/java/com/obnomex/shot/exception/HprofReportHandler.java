/*
 * ACRA report sender that ignores the crash report data and instead saves a memory dump for the
 * running application.
 */
package com.obnomex.shot.exception;

import com.obnomex.shot.RiddlePicApplication;
import com.obnomex.shot.utils.Utility;

import org.acra.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class HprofReportHandler implements ReportSender {
	
	@Override
	public void send(CrashReportData arg0) throws ReportSenderException {
		Utility.saveMemoryDump(RiddlePicApplication.getInstance());
	}
}
