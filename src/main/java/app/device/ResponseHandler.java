package app.device;

import app.model.OperationResult;

/** Receives each result of a scan or sync; completed marks the last one. */
public interface ResponseHandler {

    void onResult(OperationResult result, boolean completed);
}
