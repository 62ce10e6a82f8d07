package com.zenmedex.api.taskexecutor;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TexLoginResponse {
    private String tenantRefId;
    private String pusherKey;
    private String pusherCluster;
    private String channel;
}
