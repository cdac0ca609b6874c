/*
 * Shows a title-less dialog fragment while a background ProgressTask runs and displays the task's
 * status messages. show packs the task class name, its argument Bundle and the cancelable flag
 * into the fragment arguments. onResume looks the task up by class name in the static runningTasks
 * map and creates and executes one only if none is there, so a recreated dialog reattaches to the
 * running task. The task holds the dialog weakly, is detached on pause, cancel and view
 * destruction, and removes its own map entry when its work finishes.
 */
package com.qualeno.app.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.lifx.beta.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class ProgressDialog extends DialogFragment {

    private static final String TAG = ProgressDialog.class.getName();
    private static final String TASK_KEY = TAG + ".task";
    private static final String ARGS_KEY = TAG + ".args";
    private static final String CANCELABLE_KEY = TAG + ".cancelable";

    public static <T extends ProgressTask<?>> void show(Fragment fragment, Class<T> taskClass, Bundle args, boolean cancelable) {
        DialogFragment fragmentInstance = createInstance(taskClass, args, cancelable);
        fragmentInstance.setTargetFragment(fragment, 0);
        // The task's simple class name serves as the fragment tag.
        fragmentInstance.show(fragment.getFragmentManager(), taskClass.getSimpleName());
    }

    private static <T extends ProgressTask<?>> ProgressDialog createInstance(Class<T> taskClass, Bundle args, boolean cancelable) {
        // Checking for a public no-argument constructor here makes an unusable task class fail at
        // show time, not later in onResume where the instance is created reflectively.
        try {
            //noinspection unused
            taskClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(String.format("%s must have an appropriate default constructor", taskClass.getName()), e);
        }

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBundle(ARGS_KEY, args);
        // Only the class name goes into the arguments; the task instance itself lives in
        // runningTasks.
        fragmentArguments.putString(TASK_KEY, taskClass.getName());
        fragmentArguments.putBoolean(CANCELABLE_KEY, cancelable);

        ProgressDialog dialog = new ProgressDialog();
        dialog.setArguments(fragmentArguments);

        return dialog;
    }

    @InjectView(R.id.status)
    TextView status;

    private ProgressTask<?> task;

    public ProgressDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        setCancelable(args.getBoolean(CANCELABLE_KEY));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        result.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboard_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.inject(this, view);

        // The fade-in runs only on first creation, not when the view is restored from saved state.
        if (savedInstanceState == null) {
            view.setAlpha(0.0f);
            view.animate()
                    .alpha(1.0f).setDuration(500)
                    .setInterpolator(new AccelerateInterpolator()).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching swaps the task's context to the application context and drops its dialog
        // reference, so a paused dialog gets no status updates until onResume reattaches it.
        if (task != null) {
            task.detach();
            task = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        String className = args.getString(TASK_KEY);

        // The same lock guards the removal in process, so lookup-then-create cannot interleave
        // with a finishing task removing its entry.
        synchronized (runningTasks) {
            // Tasks are keyed by class name, so at most one task per class is tracked, and showing
            // the same class again reuses it.
            task = runningTasks.get(className);

            if (task == null) {
                try {
                    Class<?> taskClass = Class.forName(className);
                    task = (ProgressTask<?>) taskClass.getConstructor().newInstance();
                    runningTasks.put(className, task);
                    // The task is attached before execute, so it has a context and a dialog when
                    // runTask starts publishing.
                    task.attach(this);
                    task.execute(args.getBundle(ARGS_KEY));

                    return;
                } catch (java.lang.InstantiationException | InvocationTargetException | NoSuchMethodException
                        | ClassNotFoundException | IllegalAccessException e) {

                    throw new RuntimeException("Unable to create instance of " + className, e);
                }
            } else {
                task.attach(this);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (task != null) {
            task.detach();
            // cancel(true) lets AsyncTask interrupt the background thread; the reference is
            // dropped so later lifecycle calls skip it.
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);

        // ButterKnife.reset above has cleared the status view, so the task must stop sending
        // updates to this dialog.
        if (task != null) {
            task.detach();
            task = null;
        }

        super.onDestroyView();
    }

    /**
     * Runs on the main thread from attach and updateMessage, and relies on the injected view that
     * onDestroyView clears.
     */
    final void updateStatus(String message) {
        status.setText(message);
    }

    /**
     * ArrayMap is not thread-safe, which is why each access to this map is wrapped in synchronized
     * (runningTasks).
     */
    static final Map<String, ProgressDialog.ProgressTask<?>> runningTasks = new ArrayMap<>();

    /**
     * Subclasses implement runTask and need a public no-argument constructor, since the dialog
     * creates them reflectively. Strings from publishProgress or publishResource reach the dialog
     * through updateMessage. The last message is kept so a reattached dialog shows it at once.
     */
    public static abstract class ProgressTask<T> extends AsyncTask<Bundle, String, T> {
        private WeakReference<ProgressDialog> dialogRef;
        /**
         * The last published message, replayed by attach; it is null until something is published.
         */
        private String message = null;
        public Context context; // will point to activity context if bound, otherwise application context

        public abstract T runTask(Bundle arguments);

        @Override
        protected T doInBackground(Bundle... params) {
            return process(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateMessage(values);
        }

        public final void attach(ProgressDialog dialog) {
            context = dialog.getActivity();
            dialogRef = new WeakReference<>(dialog);
            dialog.updateStatus(message);
        }

        public final void detach() {
            // Requires an earlier attach, because context starts out null.
            context = context.getApplicationContext();
            // A weak reference to null rather than a null field, so callers can still call get on
            // it.
            dialogRef = new WeakReference<>(null);
        }

        private T process(Bundle... params) {
            T result;
            try {
                // Only the first Bundle is used; onResume executes with the single args Bundle.
                result = runTask(params[0]);
                // Waits up to 1000 ms for an attached dialog before the result is delivered; the
                // returned dialog is ignored here.
                waitForDialog(1000);
            } finally {
                // The finally block removes the entry even when runTask throws, so a later show
                // starts a fresh task.
                synchronized (runningTasks) {
                    runningTasks.remove(ProgressTask.this.getClass().getName());
                }
            }
            return result;
        }

        /**
         * The message is silently dropped while context is null.
         */
        public final void publishResource(int resourceId) {
            if (context != null) {
                publishProgress(context.getString(resourceId));
            }
        }

        public void updateMessage(String... values) {
            super.onProgressUpdate(values);

            // Expects at least one value; only the first is kept.
            message = values[0];

            ProgressDialog dialog = waitForDialog(0);

            if (dialog != null) {
                dialog.updateStatus(message);
            }
        }

        // if timeout is 0, return immediately. Otherwise, wait <timeout> ms
        public final ProgressDialog waitForDialog(long timeout) {
            ProgressDialog dialog = dialogRef == null ? null : dialogRef.get();

            if (dialog == null && timeout > 0) {
                // A 1000 ms timeout adds 1,000,000,000 ns to the current nanoTime as the deadline.
                final long finish = System.nanoTime() + (timeout * 1000000);

                // Wait for the dialog to bind, so that we can set its status
                while (true) {
                    try {
                        // Polls every 50 ms, so a 1000 ms timeout makes about 20 checks; an
                        // interrupt ends the wait early.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    dialog = dialogRef == null ? null : dialogRef.get();

                    if (dialog != null) {
                        break;
                    }

                    if (System.nanoTime() >= finish) {
                        break;
                    }
                }
            }

            return dialog;
        }
    }
}
