/*
 * Minimal ArrayList-backed stack whose top is the list's last element. Null pushes are ignored, so
 * a null from pop, getTop or getBottom always means the stack is empty.
 */
package com.wellebex.jrescloud.trace.context;

import java.util.ArrayList;
import java.util.List;

public class Stack <T> {

    private List <T> datas;
    public Stack() {
        this.datas = new ArrayList<>();
    }


    /**
     * 压栈
     * @param data
     */
    public void push(T data) {
        if (data == null) {
            return;
        }
        datas.add(data);
    }

    /**
     * 弹栈
     * @return
     */
    public T pop() {
        if (datas.isEmpty()) {
            return null;
        }
        // 删除栈最顶部的元素
        int last = datas.size() - 1;
        T res = datas.get(last);
        // last is an int, so the index-based remove(int) overload is chosen rather than
        // remove(Object), and removing the final slot shifts no other elements.
        datas.remove(last);
        return res;
    }

    /**
     * 获取最顶部的元素，但不移除此元素
     * @return
     */
    public T getTop() {
        if (datas.isEmpty()) {
            return null;
        }

        int last = datas.size() - 1;
        return datas.get(last);
    }

    /**
     * 获取最底部的元素，但不移除此元素
     * @return
     */
    public T getBottom() {
        if (datas.isEmpty()) {
            return null;
        }

        // Index 0 holds the earliest pushed element that is still present.
        return datas.get(0);
    }

    public int size() {
        return datas.size();
    }
}
