/*
 * Base for consumers of observable events. Subclasses supply onNext, onError and onCompleted. The
 * subscriptions passed to add are kept in one list, which unsubscribe releases together and
 * isUnsubscribed reports on.
 */
package rx;

import rx.internal.util.SubscriptionList;

public abstract class Subscriber<T> implements Subscription {

    private final SubscriptionList subscriptions;

    protected Subscriber() {
        subscriptions = new SubscriptionList();
    }

    public final void add(Subscription s) {
        subscriptions.add(s);
    }

    public abstract void onCompleted();

    public abstract void onError(Throwable e);

    public abstract void onNext(T t);

    public final boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        subscriptions.unsubscribe();
    }

}
