package com.renvozo.core.photosegment;

public final class R {
}
