package ma.omaisa.aghaniwidad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports the outcome back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onResult(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is deleted. False when the file does not exist or could not be removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // Without a callback the delete runs and the result is dropped.
    if (callback != null) {
      callback.onResult(success);
    }
  }
}
