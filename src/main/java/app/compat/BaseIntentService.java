package app.compat;

import androidx.core.app.JobIntentService;

/**
 * Base of the app's background services: each handles the intents queued with enqueueWork, one
 * at a time, in onHandleWork.
 */
public abstract class BaseIntentService extends JobIntentService {
}
