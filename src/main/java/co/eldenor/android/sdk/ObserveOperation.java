package co.eldenor.android.sdk;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ObserveOperation {
    public static final String TAG = "ObserveOperation";
    public static final String INTERVAL = "INTERVAL";
    public static final String TIMER = "TIMER";

    private int mDelayInSec;
    private int mPeriodInSec;
    private String mType;
    private CompositeDisposable mDisposable;

    private ObserveCallBack mObserveCallBack;

    /**
     *
     * @param type Either be INTERVAL or TIMER
     * @param delayInSec To delay or time to send the observable event (in seconds).
     * @param periodInSec Send repetative event periodically (in seconds). Used in case of INTERVAL.
     * @param observeCallBack Interface implemented to get next, complete, error events.
     */
    public ObserveOperation(String type, int delayInSec, int periodInSec, ObserveCallBack observeCallBack) {
        this.mType = type;
        this.mDelayInSec = delayInSec;
        this.mPeriodInSec = periodInSec;
        this.mObserveCallBack = observeCallBack;
        // The observable starts as soon as the object is built, so callbacks may fire before the
        // caller keeps the reference.
        startObserver();
    }

    /**
     * Init disposable and add disposable observer in the composite disposable
     */
    public void startObserver() {
        // A fresh container each time, because reset sets the old one to null and a cleared
        // container is discarded.
        mDisposable = new CompositeDisposable();
        mDisposable.add(getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getObserver()));
    }

    /**
     * @return Observable for start testing next events, completion and error.
     */
    private Observable<? extends Long> getObservable() {
        // Interval emits every mPeriodInSec seconds after an initial delay of mDelayInSec seconds
        if (mType.equals(INTERVAL))
            return Observable.interval(mDelayInSec, mPeriodInSec, TimeUnit.SECONDS);

            // Timer emits once after mDelayInSec seconds
        else
            return Observable.timer(mDelayInSec, TimeUnit.SECONDS);
    }

    /**
     * @return Disposable observer.
     */
    private DisposableObserver<Long> getObserver() {
        return new DisposableObserver<Long>() {
            @Override
            public void onNext(Long value) {
                mObserveCallBack.onNext(value);
            }

            @Override
            public void onError(Throwable e) {
                // Log.e needs a non-null message, so a throwable without one may fail here.
                Log.e(TAG, e.getMessage());
                mObserveCallBack.onError();
                // Disposes the subscription after error or completion so the observer is not kept
                // alive.
                reset();
            }

            @Override
            public void onComplete() {
                mObserveCallBack.onCompletion();
                // A timer completes after its single emission; an interval never completes, so
                // only reset or an error stops it.
                reset();
            }
        };
    }

    /**
     * Clear composite disposable
     */
    public void reset() {
        // Safe to call more than once; later calls do nothing once the container is null.
        if( mDisposable != null) {
            mDisposable.clear();
            mDisposable = null;
        }
    }

    /**
     * Callback interface.
     */
    public interface ObserveCallBack {
        public void onNext(Long value);
        public void onError();
        public void onCompletion();
    }
}
