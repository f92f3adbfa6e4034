/*
 * Builds observables from a subscribe action, first reporting each one to a plugin execution hook
 * that is fetched once, when the class loads.
 */
package rx;

import rx.functions.Action1;
import rx.plugins.RxJavaObservableExecutionHook;
import rx.plugins.RxJavaPlugins;

public class Observable<T> {

    private static final RxJavaObservableExecutionHook observableHook = RxJavaPlugins.getInstance().getObservableExecutionHook();

    public interface OnSubscribe<T> extends Action1<Subscriber<? super T>> {
    }

    protected Observable(OnSubscribe<T> f) {
    }

    public static final <T> Observable<T> create(OnSubscribe<T> f) {
        observableHook.onCreate(f);
        return new Observable<T>(f);
    }

}
