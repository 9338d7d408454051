package zenviren.common;

/**
 * Background task for Swing code: start() runs construct() on a worker thread, then finished() on
 * the Swing event thread.
 */
public abstract class SwingWorker extends javax.swing.SwingWorker<Object, Object> {

    public abstract Object construct();

    public void finished() {
    }

    public void start() {
        execute();
    }

    @Override
    protected Object doInBackground() {
        return construct();
    }

    @Override
    protected void done() {
        finished();
    }
}
