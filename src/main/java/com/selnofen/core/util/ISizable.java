package com.selnofen.core.util;

public interface ISizable {

    int sizeOf();
}
