// Stand-in for the platform's WriteAction (com.intellij.openapi.application): the core jar's copy lacks
// computeAndWait, so this fuller copy comes first on the class path; it keeps the core's run and adds a write
// action run on the UI thread, waited for, its result returned and its exception passed on.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.ThreadingAssertions;

public abstract class WriteAction<T> extends BaseActionRunnable<T> {
  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    ThreadingAssertions.assertEventDispatchThread();
    ApplicationManager.getApplication().runWriteAction((ThrowableComputable<Void, E>) () -> {
      action.run();
      return null;
    });
  }

  @SuppressWarnings("unchecked")
  public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
    Object[] result = new Object[1];
    Throwable[] error = new Throwable[1];
    ApplicationManager.getApplication().invokeAndWait(() -> {
      try {
        result[0] = ApplicationManager.getApplication().runWriteAction(action);
      } catch (Throwable t) {
        error[0] = t;
      }
    }, ModalityState.defaultModalityState());
    if (error[0] != null) throw (E) error[0];
    return (T) result[0];
  }
}
