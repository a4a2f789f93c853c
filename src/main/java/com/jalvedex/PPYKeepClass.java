package com.jalvedex;

/**
 * Marks the classes that are created by name (LangUtils.newSubClassInstance), so that a shrinker
 * keeps them and their subclasses.
 */
public interface PPYKeepClass {
}
