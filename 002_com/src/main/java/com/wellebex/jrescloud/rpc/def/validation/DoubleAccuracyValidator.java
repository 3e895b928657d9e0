/*
 * Checks that a Double has a number of significant fraction digits within the bounds of its
 * DoubleAccuracy annotation. initialize stores and checks those bounds once, and isValid formats
 * each value and counts the digits after the decimal point.
 */
package com.wellebex.jrescloud.rpc.def.validation;

import java.lang.invoke.MethodHandles;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.internal.util.logging.Log;
import org.hibernate.validator.internal.util.logging.LoggerFactory;

public class DoubleAccuracyValidator implements ConstraintValidator<DoubleAccuracy, Double> {
	private static final Log log = LoggerFactory.make( MethodHandles.lookup() );
    private int decimalMin;
    private int decimalMax;
    
	@Override
	public void initialize(DoubleAccuracy constraintAnnotation) {
		this.decimalMin = constraintAnnotation.decimalMin();
		this.decimalMax = constraintAnnotation.decimalMax();
		
		validateParameters();
	}

	@Override
	public boolean isValid(Double value, ConstraintValidatorContext context) {
		if ( value == null ) {
			return true;
		}
		
		// '#' 不补零, 格式化后小数部分只保留有效位数
		DecimalFormat decimalFormat = new DecimalFormat("###################.#################", DecimalFormatSymbols.getInstance(Locale.ROOT));
		String str = decimalFormat.format(value);
		
		String[] strs = str.split("\\.");
		
		int decimalLen = 0;
		
		// A whole number such as 3.0 formats as "3" with no point, so it counts 0 digits and
		// passes only when decimalMin is 0.
		if (strs.length>1){
			decimalLen = strs[1].length();
		}
		return decimalLen >= decimalMin
				&& decimalLen <= decimalMax;
		
	}
	
	private void validateParameters() {
		if ( decimalMin < 0 ) {
			throw log.getMinCannotBeNegativeException();
		}
		if ( decimalMax < 0 ) {
			throw log.getMaxCannotBeNegativeException();
		}
		if ( decimalMax < decimalMin ) {
			throw log.getLengthCannotBeNegativeException();
		}
	}


}
