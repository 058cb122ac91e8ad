/*
 * A mutable pair; Lombok generates accessors, equality and a two-field constructor.
 */
package com.obtatix.tunnel_android.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Tuple<A, B> {
    private A first;
    private B second;
}
