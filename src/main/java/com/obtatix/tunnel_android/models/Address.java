package com.obtatix.tunnel_android.models;

public final record Address(String ip, int prefixLength) {
    @Override
    public String toString() {
        return  this.ip + "/" + this.prefixLength;
    }
}
