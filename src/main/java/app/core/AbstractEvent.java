/*
 * Abstract event base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractEvent extends BaseComponent {
    protected AbstractEvent() {
        super(0);
    }
}
