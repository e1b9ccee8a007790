/*
 * Abstract filter base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractFilter extends BaseComponent {
    protected AbstractFilter() {
        super(0);
    }
}
