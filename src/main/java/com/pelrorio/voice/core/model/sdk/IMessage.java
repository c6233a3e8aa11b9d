/*
 * Generic contract for a message that packs itself into a value of type D.
 */
package com.pelrorio.voice.core.model.sdk;

public interface IMessage<D> {
    D pack();
}
