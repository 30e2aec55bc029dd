package work;

import androidx.work.Data;
import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A queued score-log upload as the score-log screens show it: the WorkManager record of one
 * ScorelogWorker run, tagged with the match id and shooter:, stage: and timestamp: tags.
 */
public class ScorelogRecord {
    private final WorkInfo info;

    public ScorelogRecord(WorkInfo info) {
        this.info = info;
    }

    public static List<ScorelogRecord> fromWorkInfos(List<WorkInfo> infos) {
        ArrayList<ScorelogRecord> result = new ArrayList<>();
        if (infos != null) {
            for (WorkInfo info : infos) result.add(new ScorelogRecord(info));
        }
        return result;
    }

    public Set<String> getTags() {
        return info.getTags();
    }

    /** The state of the upload (enqueued, running, failed ...). */
    public String getDate() {
        return info.getState().name();
    }

    /** How often the upload was tried. */
    public String getTime() {
        return Integer.toString(info.getRunAttemptCount());
    }

    /** What a finished run handed back (its "error" on failure). */
    public Data getPayload() {
        return info.getOutputData();
    }

    /** What a running or retried run reported (its "error" before a retry). */
    public Data getMeta() {
        return info.getProgress();
    }
}
