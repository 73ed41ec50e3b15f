package com.renvozo.diy.app.main.a;

/**
 * Declares no members, so instances carry no state.
 */
public class Placeholder {
}
