/*
 * Singly linked chain of values that grows at the tail; nodes are created only through of and
 * append.
 */
package com.renvozo.library.analytics.sdk.util;

public class ChainNode<Node> {

    public final Node value;

    private ChainNode<Node> next;

    private ChainNode(Node value) {
        this.value = value;
    }

    public static <Node> ChainNode<Node> of(Node value){
        return new ChainNode<>(value);
    }

    public ChainNode<Node> getNext() {
        return next;
    }

    //---- Add Node
    public ChainNode<Node> append(Node value) {
        if (this.next != null) {
            // 递归追加到链表末尾
            this.next.append(value);
            return this;
        }
        this.next = new ChainNode<>(value);
        return this;
    }
}
