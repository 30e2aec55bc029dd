/*
 * Submits one score log, held as the work's input data, and maps the outcome to a WorkManager
 * success, failure or retry.
 */
package com.alvatec.ixvolia.sync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

import app.report.ErrorReporter;

import app.model.OperationResult;

import app.upload.IxvoliaClient;

public class ScorelogWorker extends Worker {

    public ScorelogWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Map<String, Object> map = getInputData().getKeyValueMap();
        try {
            String timestamp = (String) map.get("timestampLocal");
            Date parsed = StringUtils.secondFormat.get().parse(timestamp);
            // Logs stamped more than 7 days (604,800,000 ms) ago fail without being sent; a
            // missing or unparsable timestamp lands in the catch and skips this check.
            if (System.currentTimeMillis() - parsed.getTime() > 7L * 86400L * 1000L) {
                return Result.failure(new Data.Builder().putString("error", "Logs are older then 7 days").build());
            }
        } catch (Exception e) {
            /* ignore */
        }
        final OperationResult result = IxvoliaClient.submitScoreLog(map);
        if (result.recoverable) return Result.success();
        final Exception cause = result.cause;
        // Unreachable-host failures are not reported; any other failure is wrapped in an
        // IOException that carries the message.
        if (!(cause instanceof UnknownHostException)) {
            if (cause == null) {
                ErrorReporter.getInstance().report(new IOException(result.message));
            } else {
                ErrorReporter.getInstance().report(new IOException(result.message, cause));
            }
        }
        // A failure without a cause is final. With a cause, the work retries until the attempt
        // count passes 13, and the progress data holds the last error meanwhile.
        if (cause == null) {
            return Result.failure(new Data.Builder().putString("error", "Error: " + result.message).build());
        }
        if (getRunAttemptCount() > 13) {
            return Result.failure(new Data.Builder().putString("error", "Max retries: 13; " + result.message + "; " + cause).build());
        }

        setProgressAsync(new Data.Builder().putString("error", "Error: " + result.message + "; " + cause).build());
        return Result.retry();
    }

}
