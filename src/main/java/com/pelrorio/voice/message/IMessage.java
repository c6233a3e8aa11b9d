/*
 * Contract for messages that pack themselves into a value of type D.
 */
package com.pelrorio.voice.message;

public interface IMessage<D> {
    public D pack();
}
