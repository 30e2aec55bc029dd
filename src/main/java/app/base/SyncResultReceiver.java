/*
 * Receives sync result broadcasts and applies them to the activity it holds. onReceive reads the
 * completed flag and the serialized OperationResult from the intent and passes them to
 * handleResult, which hides the progress spinner when the sync is complete. A recoverable result
 * carrying a match with the current match's id is saved as the new current match and then handed
 * to the subclass through onMatchSaved; any other result only produces a toast and, for most
 * failures, an error report.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import androidx.appcompat.app.AppCompatActivity;
import app.model.Match;
import app.model.MatchScores;
import app.model.OperationResult;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.report.ErrorReporter;

public abstract class SyncResultReceiver extends BroadcastReceiver
{
	public AppCompatActivity activity;

	public SyncResultReceiver(AppCompatActivity activity)
	{
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	public synchronized void handleResult(OperationResult result, boolean isComplete)
	{
		// Results arriving after the activity is gone are dropped, since toasts and view lookups
		// need a live activity.
		if(activity == null || activity.isDestroyed())
			return;

		if(isComplete)
		{
			final View progressSpinner = activity.findViewById(ViewIds.progress_spinner);
			if(progressSpinner != null)
				progressSpinner.setVisibility(View.GONE);
		}

		if(result.recoverable && result.context != null)
		{
			// Check that match IDs match
			final Match newMatch = result.context;

			// A match with another id is not saved. AppState.currentMatch must already be set at
			// this point.
			if(!newMatch.id.equals(AppState.currentMatch.id))
			{
				Toast.makeText(activity, activity.getString(R.string.match_different), Toast.LENGTH_SHORT).show();
				return;
			}

			// Then let's update the current match settings
			Match savedMatch = null;
			try
			{
				// The backup is taken before the definition and scores are overwritten, and
				// currentMatch is replaced only after both saves succeed, so a failure leaves the
				// old match current.
				savedMatch = AppState.prepareMatch(newMatch, new MatchScores(), Match.DEFAULT_FLAGS, true);
				AppState.createBackup(savedMatch.id, Match.BACKUP_FILES);
				AppState.saveMatchDefinition(savedMatch);
				AppState.saveMatchScores(savedMatch);
				AppState.currentMatch = savedMatch;

				Toast.makeText(activity, activity.getString(R.string.match_updated, result.source == null ? "Unknown" : result.source.displayName()), Toast.LENGTH_SHORT).show();
			}
			catch(Exception e)
			{
				ErrorReporter.getInstance().report(e);
				Toast.makeText(activity, activity.getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
			}

			// onMatchSaved runs outside the save try block, so a failure in the subclass hook is
			// reported but does not show the save-error toast.
			if(savedMatch != null)
			{
				try
				{
					onMatchSaved(savedMatch);
				}
				catch(Exception e)
				{
					ErrorReporter.getInstance().report(e);
				}
			}
		}
		else
		{
			if(result.code == OperationResult.CODE_OK)
				Toast.makeText(activity, activity.getString(R.string.error_time_mismatch), Toast.LENGTH_SHORT).show();
			else if(result.code == OperationResult.CODE_FATAL)
				Toast.makeText(activity, activity.getString(R.string.match_registration_uuid_mismatch), Toast.LENGTH_SHORT).show();
			else
			{
				Toast.makeText(activity, activity.getString(R.string.error_sync, result.message), Toast.LENGTH_SHORT).show();
				if(result.cause != null)
				{
					// Network-level failures such as refused connections, timeouts, unknown hosts
					// and TLS handshake errors only get the toast; other causes are logged with
					// message and source and then reported. A failure with no cause is reported as
					// a new IOException.
					if(!((result.cause instanceof ConnectException) || (result.cause instanceof SocketException) || (result.cause instanceof SocketTimeoutException) || (result.cause instanceof NoRouteToHostException) || (result.cause instanceof UnknownHostException) || (result.cause instanceof SSLHandshakeException)))
					{
						ErrorReporter reporter = ErrorReporter.getInstance();
						ErrorReporter.getInstance().log(result.message + " : " + result.source);
						reporter.report(result.cause);
					}
				}
				else
					ErrorReporter.getInstance().report(new IOException("Sync error; " + result.message));
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final boolean isComplete = intent.getBooleanExtra("completed", false);
		// The intent must carry a result extra; a missing one reaches handleResult as null.
		OperationResult result = (OperationResult) intent.getSerializableExtra("result");

		handleResult(result, isComplete);
	}

	public abstract void onMatchSaved(Match match);
}
