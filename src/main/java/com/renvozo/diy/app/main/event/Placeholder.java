/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.renvozo.diy.app.main.event;

public class Placeholder {
}
