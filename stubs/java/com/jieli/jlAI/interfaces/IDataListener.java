// Stand-in for the data callback of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves.
package com.jieli.jlAI.interfaces;

public interface IDataListener<T> {

    void onSuccess(T data);

    void onError(int code, String message);
}
