/*
 * Lombok-accessed response holding a node list and DirectRoute entries keyed by string.
 */
package com.obtatix.tunnel_android.models;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetNodeResponse {
    private Map<String, DirectRoute> direct;
    private List<Node> nodes;
}
