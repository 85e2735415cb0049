/*
 * Auth request body with did and uid; Lombok generates constructors and accessors.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SdkAuthReq {
    private String did;
    private String uid;
}
