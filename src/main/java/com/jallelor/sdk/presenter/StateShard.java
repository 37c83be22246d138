package com.jallelor.sdk.presenter;

import io.reactivex.subjects.PublishSubject;

import java.util.EnumSet;

// Common contract for components that publish their state changes.
interface StateShard<E extends Enum<E>> {
    void performAction(final E action);

    PublishSubject<E> getPublishSubject();

    EnumSet<E> getAvailableActions();

    /**
     * The states of this shard that count as passing.
     */
    E[] getTruthyState();
}
