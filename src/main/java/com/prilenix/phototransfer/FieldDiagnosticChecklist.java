/*
 * Tracks the result of a fixed set of field acceptance tests, with each item starting at
 * NOT_TESTED. Each advance cycles one item to its next state. summary and label turn the current
 * states into text that FieldDiagnosticReport can embed.
 */
package com.prilenix.phototransfer;

import java.util.EnumMap;

final class FieldDiagnosticChecklist {
    enum Item {
        PHYSICAL_SHUTTER("实体快门"),
        SINGLE_CAPTURE("单拍到达"),
        BURST_QUEUE("连拍排队"),
        RECONNECT("断线重连"),
        COMPUTER_UPLOAD("电脑上传");

        final String title;

        Item(String title) {
            this.title = title;
        }
    }

    enum State {
        NOT_TESTED("未测"),
        PASS("通过"),
        FAIL("失败");

        final String label;

        State(String label) {
            this.label = label;
        }

        /**
         * The cycle is NOT_TESTED → PASS → FAIL → NOT_TESTED, so three advances return an item to
         * where it started.
         */
        State next() {
            if (this == NOT_TESTED) return PASS;
            if (this == PASS) return FAIL;
            return NOT_TESTED;
        }
    }

    /**
     * The constructor and reset fill every Item, so state() never yields null for a real item, and
     * advance and label can dereference the result directly.
     */
    private final EnumMap<Item, State> states = new EnumMap<>(Item.class);

    FieldDiagnosticChecklist() {
        for (Item item : Item.values()) {
            states.put(item, State.NOT_TESTED);
        }
    }

    State state(Item item) {
        return states.get(item);
    }

    State advance(Item item) {
        final State next = state(item).next();
        states.put(item, next);
        return next;
    }

    String label(Item item) {
        return item.title + " · " + state(item).label;
    }

    /**
     * Writes one "title=label" line per item, in enum declaration order, separated by newlines
     * with no trailing newline.
     */
    String summary() {
        final StringBuilder builder = new StringBuilder();
        for (Item item : Item.values()) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(item.title).append('=').append(state(item).label);
        }
        return builder.toString();
    }

    void reset() {
        for (Item item : Item.values()) {
            states.put(item, State.NOT_TESTED);
        }
    }
}
