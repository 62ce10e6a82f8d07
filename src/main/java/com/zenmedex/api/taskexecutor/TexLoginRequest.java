/*
 * Body of this executor's login request, identifying it by executor id and tenant with a password.
 */
package com.zenmedex.api.taskexecutor;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TexLoginRequest {
    private String texId;
    private String tenantRefId;
    private String password;
}
