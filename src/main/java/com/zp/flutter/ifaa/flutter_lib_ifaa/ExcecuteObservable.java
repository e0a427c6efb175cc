/*
 * Wraps a call from native code to the Dart side over a MethodChannel as an RxJava 1 Observable of
 * String. Nothing is sent until something subscribes, and channel failures arrive as onError.
 */
package com.zp.flutter.ifaa.flutter_lib_ifaa;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import rx.Observable;
import rx.Subscriber;

public class ExcecuteObservable{

    public ExcecuteObservable() {

    }

    public Observable<String> excecute(final String msg, final String method, final MethodChannel channel) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // Each subscription sends the call to the Dart side once; its answer or its error
                // reaches the subscriber.
                channel.invokeMethod(method, msg, new MethodChannel.Result() {
                    @Override
                    public void success(Object obj) {
                        Log.i("IFAAUtil", "接口返回数据===" + msg);
                        // The Dart reply is cast to String, so the Dart handler has to answer with
                        // a string; onNext is the only signal sent on success.
                        subscriber.onNext((String) obj);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Joins the error code and message, for example "E1: bad", into a plain
                        // Exception.
                        subscriber.onError(new Exception(errorCode + ": " + errorMessage));
                    }

                    @Override
                    public void notImplemented() {
                        subscriber.onError(new Exception("notImplemented"));
                    }
                });
            }
        });
    }
}
