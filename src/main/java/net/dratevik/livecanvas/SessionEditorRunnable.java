/*
 * Binds the save session, editor and the shared flag, name and action arrays to one call to
 * MainActivity.editorBack, so a back action can be registered as a plain Runnable.
 */
package net.dratevik.livecanvas;

/**
 * Runnable that forwards its session, editor and shared arrays to
 * MainActivity.editorBack.
 */
public final class SessionEditorRunnable implements Runnable {
    public final MainActivity activity;
    public final NativeCanvasSaveSession session;
    public final boolean[] flags;
    public final String[] names;
    public final NativeSceneEditor editor;
    public final Runnable[] stopActions;
    public final Runnable[] cancelActions;

    public SessionEditorRunnable(MainActivity activity, NativeCanvasSaveSession session, boolean[] flags, String[] names, NativeSceneEditor editor, Runnable[] stopActions, Runnable[] cancelActions) {
        this.activity = activity;
        this.session = session;
        this.flags = flags;
        this.names = names;
        this.editor = editor;
        this.stopActions = stopActions;
        this.cancelActions = cancelActions;
    }

    @Override public void run() {
        // stopActions and cancelActions share a type and sit side by side, so swapping them
        // compiles; keep the order matching editorBack.
        MainActivity.editorBack(activity, session, flags, names, editor, stopActions, cancelActions);
    }
}
