/*
 * Login result; userId is a boxed Long, so it stays null when unset.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;

@Data
public class LoginInfoResp {
    private Long userId;
    private String accessToken;
    private String refreshToken;
    private long expiresTime;
}
