/*
 * Base for a login option with a title and alternate login.
 */
package com.jalvedex.view.registration;

public abstract class MultiLogger {
  
  protected abstract String getTitle();
  
  protected abstract void loginWithOther();

}
