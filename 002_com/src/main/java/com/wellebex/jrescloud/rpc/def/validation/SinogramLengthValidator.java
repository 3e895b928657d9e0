/*
 * Checks a string's length, measured in estimated encoded bytes, against the min and max of its
 * SinogramLength annotation. initialize reads and checks the bounds. isValid adds up a weight for
 * each character: characters in the blocks listed in isChineseChar weigh 3 under UTF8, 2 under GBK
 * and 1 otherwise, and every other character weighs 1.
 */
package com.wellebex.jrescloud.rpc.def.validation;

import com.wellebex.jrescloud.rpc.constant.CharsetEnum;

import java.lang.Character.UnicodeBlock;
import java.lang.invoke.MethodHandles;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.internal.util.logging.Log;
import org.hibernate.validator.internal.util.logging.LoggerFactory;

public class SinogramLengthValidator implements ConstraintValidator<SinogramLength, String> {
	private static final Log log = LoggerFactory.make( MethodHandles.lookup() );
    private int min;
    private int max;
    private String charset;

	@Override
	public void initialize(SinogramLength parameters) {
		min = parameters.min();
		max = parameters.max();
		charset = parameters.charset();
		
		validateParameters();
	}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		if ( value == null ) {
			return true;
		}
		
		int len = value.length();
		// An empty string is compared as is, so it passes only when min is 0.
		if ( len == 0 ) {
			return len >= min
					&& len <= max;
		}
		int sum = 0;
		char c;
		if(charset != null && charset.length() > 0) {
			// The charset name is lowercased so that it matches the lowercase names from
			// CharsetEnum whatever case the annotation used.
			charset = charset.toLowerCase();
		}
		for (int i = 0; i < len; i++) {
			c = value.charAt(i);
			// 判断是否为汉字或中文标点
			if(isChineseChar(c)) {
				if(CharsetEnum.UTF8.getLowerCase().equals(charset)) {
					// 如果是UTF8编码,汉字占3个字符
					sum += 3;
				} else if (CharsetEnum.GBK.getLowerCase().equals(charset)) {
					// GBK编码默认2个字符
					sum += 2;
				} else {
					// 其他编码,默认一个字符(未考虑乱码情况)
					sum += 1;
				}
			} else {
				// 其他均为英文,数字,标点等
				sum += 1;
			}
		}
		
		// For example, "ab中" with the UTF8 charset sums 1 + 1 + 3 = 5, which passes for min 0 and
		// max 5 but fails for max 4.
		return sum >= min
				&& sum <= max;
		
	}
	
	private void validateParameters() {
		if ( min < 0 ) {
			throw log.getMinCannotBeNegativeException();
		}
		if ( max < 0 ) {
			throw log.getMaxCannotBeNegativeException();
		}
		if ( max < min ) {
			throw log.getLengthCannotBeNegativeException();
		}
	}
	
	private boolean isChineseChar(char c) {
		UnicodeBlock ub = UnicodeBlock.of(c);
		// GENERAL_PUNCTUATION and the fullwidth forms are included too, so characters such as the
		// ellipsis or fullwidth Latin letters also take the wider weight.
		if(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(ub)
				|| UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(ub)
				|| UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(ub)
				|| UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C.equals(ub)
				|| UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D.equals(ub)
				|| UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(ub)
				|| UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(ub)
				|| UnicodeBlock.GENERAL_PUNCTUATION.equals(ub)
					|| UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(ub)//也就是中文标点符号
					|| UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(ub)
					|| UnicodeBlock.CJK_COMPATIBILITY_FORMS.equals(ub)
					|| UnicodeBlock.VERTICAL_FORMS.equals(ub)
			) {
			return true;
		}
		return false;
	}

}
