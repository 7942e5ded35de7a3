/*
 * Holds one value in a public field that any holder may overwrite.
 */
package com.obririo.tinychat.os;

public class Box<T> {
    public T value;

    public Box() {
    }

    public Box(T value) {
        this.value = value;
    }
}
