/*
 * Declares format and convert, both taking a location, start stage and match id.
 */
package report;

import java.io.File;

public interface ReportTask {

	String format(File downloadableLocation, int start_stage, int matchId);

	void convert(File downloadableLocation, File zip, int start_stage, int matchId);
	
}
