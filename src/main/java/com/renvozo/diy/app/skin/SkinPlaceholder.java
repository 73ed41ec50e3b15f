/*
 * Empty class with no fields or methods; it declares only a type.
 */
package com.renvozo.diy.app.skin;

public class SkinPlaceholder {

}
