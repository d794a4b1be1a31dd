/*
 * Provides shared plumbing for asynchronous operations. Subclasses compute a result, record
 * failures with setException and may queue one event with setEventToPost. onPostExecute then
 * removes the task from the OperationRegistry, notifies the callback, and finally posts the queued
 * event on the application's event bus. Because of this order, any subclass that overrides
 * onPostExecute must set its event before calling the base method.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.event.BaseEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Base class for asynchronous operations.
 */
public abstract class BaseOperation<T> extends StandardAsyncTask<String, Void, T> {

  private static final String TAG = BaseOperation.class.getName();

  protected final MainApplication mContext;
  private OperationCallback<T> mCallback;
  private Exception mException;
  private BaseEvent mEventToPost;
  /**
   * The owner is held weakly so that a pending operation does not keep its owner alive; if the
   * owner has been collected, null is passed to the registry on removal.
   */
  private WeakReference<Object> mOwnerRef;

  public BaseOperation(MainApplication context, OperationCallback callback) {
    // Set members
    mContext = context;
    mCallback = callback;
  }

  @Override
  public void onPreExecute() {
    if (mCallback != null) {
      mCallback.onPreExecute();
    }
  }

  @Override
  public void onPostExecute(T result) {
    // Remove operation from registry
    if (mOwnerRef != null) {
      // Removal only happens when an owner was set through setOwner; an operation registered
      // without an owner stays out of this step.
      OperationRegistry.removerOperation(mOwnerRef.get(), this);
    }

    if (mCallback != null) {
      // The callback always receives the stored exception next to the result, so a null result
      // with a null exception means the subclass gave up without recording a failure.
      mCallback.onPostExecute(result, mException);
    }

    // Check if we have an event to post
    if (mEventToPost != null) {
      // Check that context is not null
      if (mContext == null) {
        Log.w(TAG, "Failed to post event due to missing context");
        // A missing context or event bus drops only the event; the callback has already run by
        // this point.
        return;
      }

      // Check that event bus if not null
      if (mContext.getEventBus() == null) {
        Log.e(TAG, "Failed to post event due to missing event bus");
        return;
      }

      // Post the event
      mContext.getEventBus().post(mEventToPost);
    }
  }

  public MainApplication getContext() {
    return mContext;
  }

  public OperationCallback getCallback() {
    return mCallback;
  }

  /**
   * Once cleared, neither onPreExecute nor onPostExecute reaches the callback, but a queued event
   * is still posted.
   */
  public void clearCallback() {
    mCallback = null;
  }

  public void setException(Exception exception) {
    mException = exception;
  }

  public Exception getException() {
    return mException;
  }

  public void setEventToPost(BaseEvent eventToPost) {
    mEventToPost = eventToPost;
  }

  public BaseOperation registerFor(Object owner) {
    // A null owner is logged and skipped, and the operation is still returned so that chained
    // calls keep working.
    if (owner == null) {
      Log.w(TAG, "Ignoring call to registerFor with null owner argument");
      return this;
    }

    OperationRegistry.register(owner, this);
    return this;
  }

  public void setOwner(Object owner) {
    mOwnerRef = new WeakReference<Object>(owner);
  }
}
