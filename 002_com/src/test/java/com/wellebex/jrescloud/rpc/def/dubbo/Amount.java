/*
 * Argument type of the validated service: value may carry at most two decimals and is written with
 * two digits in JSON, and name must be one to six UTF-8 bytes.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import com.wellebex.jrescloud.rpc.def.json.SerializeDoubleDigit;
import com.wellebex.jrescloud.rpc.def.validation.DoubleAccuracy;
import com.wellebex.jrescloud.rpc.def.validation.SinogramLength;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Amount implements Serializable {

    private static final long serialVersionUID = 1L;

    @DoubleAccuracy(decimalMin = 0, decimalMax = 2)
    @SerializeDoubleDigit(digit = 2)
    private Double value;

    /**
     * Counts bytes, not characters: "总额" is 6 bytes and passes, "总金额" is 9 and fails.
     */
    @SinogramLength(min = 1, max = 6, charset = "utf-8")
    private String name;
}
