/*
 * Login answer: the tenant, plus a Pusher key, cluster and channel name.
 */
package com.zenmedex.api.taskexecutor;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TexLoginResponse {
    private String tenantRefId;
    private String pusherKey;
    private String pusherCluster;
    private String channel;
}
