/*
 * Turns any throwable from a method marked with ExceptionAnnotation into a ResultInfo error that
 * is returned in place of the method's result. On failure, getExceptionVO gathers a fresh request
 * id and the annotation's class and field name. processException then logs the error, and
 * getErrorInfo tries to read that field as an ErrorCode. A found ErrorCode is copied and given the
 * exception message and the request id. Otherwise a generic error carries the request id and the
 * field name.
 */
package com.wellebex.jrescloud.middleware.exception.aspect;

import com.wellebex.jrescloud.middleware.common.annotation.ExceptionAnnotation;
import com.wellebex.jrescloud.middleware.common.model.ErrorCode;
import com.wellebex.jrescloud.middleware.common.model.ResultInfo;
import com.wellebex.jrescloud.middleware.common.utils.BeanHelper;
import com.wellebex.jrescloud.middleware.common.utils.ReflectionHelper;
import com.wellebex.jrescloud.middleware.common.utils.ResultHelper;
import com.wellebex.jrescloud.middleware.common.utils.SnowFlakeHelper;

import java.lang.reflect.Method;
import java.util.Optional;

import lombok.Data;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class ExcetpionAspect {

    private static final Logger log = LoggerFactory.getLogger(ExcetpionAspect.class);

    /**
     * Fully qualified name of ErrorCode. An annotation whose classes equals it is treated as
     * naming no class of its own, so the class-level annotation supplies the class instead.
     */
    private static final String errorCode = "com.wellebex.jrescloud.middleware.common.model.ErrorCode";

    @Around("@annotation(com.wellebex.jrescloud.middleware.common.annotation.ExceptionAnnotation)")
    public Object doAround(ProceedingJoinPoint point){

        // Resolved before proceed so the catch block still has the method for logging and for the
        // annotation lookup.
        Method method = ((MethodSignature)point.getSignature()).getMethod();
        try{
            return point.proceed();
        }catch(Throwable throwable){
            // Any Throwable, Errors included, is swallowed here, and the caller receives the
            // ResultInfo rather than an exception.
            return processException(method,throwable);
        }
    }

    private ResultInfo processException(Method method,Throwable throwable){

        ExceptionAnnotationVO exceptionVO = getExceptionVO(method);
        log.error("className:{},methodName:{},requestId:{},error:",
                method.getDeclaringClass().getName(),
                exceptionVO.getMethodName(),
                exceptionVO.getRequestId(),
                throwable);
        Optional<ErrorCode> errorInfoOptional = Optional.ofNullable(getErrorInfo(exceptionVO));
        if(errorInfoOptional.isPresent()){
            // A copy: the ErrorCode read from the field is shared, and keeps its message pattern
            // for the next failure.
            ErrorCode errorCode = errorInfoOptional.get().toBuilder().build();
            errorCode.setErrorMsg(errorCode.getFormatResultMsg(throwable.getMessage()));
            errorCode.setRequestId(exceptionVO.getRequestId());
            return ResultHelper.error(errorCode);
        }else{
            // Reached when the field is absent, is not an ErrorCode, or its lookup threw; the
            // field name itself goes into the result.
            return ResultHelper.error(exceptionVO.getRequestId(),exceptionVO.getVariable());
        }
    }

    private ErrorCode getErrorInfo(ExceptionAnnotationVO exceptionAnnotationVO){
        // A failed lookup yields null instead of a new exception, so the original failure is still
        // the one reported.
        try{
            Object fieldValue = ReflectionHelper.getFieldValue(exceptionAnnotationVO.getAClass(), exceptionAnnotationVO.getVariable());
            if(fieldValue == null){
                return null;
            }
            if(!(fieldValue instanceof ErrorCode)){
                return null;
            }
            return BeanHelper.typeCast(fieldValue,ErrorCode.class);
        }catch(Exception e){
            return  null;
        }
    }

    private ExceptionAnnotationVO getExceptionVO(Method method){
        ExceptionAnnotationVO exceptionAnnotationVO = new ExceptionAnnotationVO();
        // A new id is made for each failure, so the log line and the returned result carry the
        // same id.
        exceptionAnnotationVO.setRequestId(String.valueOf(SnowFlakeHelper.nextId()));
        ExceptionAnnotation methodAnnotation = ReflectionHelper.getAnnotation(method, ExceptionAnnotation.class);
        // For example, @ExceptionAnnotation(classes = ErrorCode.class) on the method leaves aClass
        // null here, which triggers the class-level lookup below.
        exceptionAnnotationVO.setAClass(methodAnnotation.classes().getName().equals(errorCode)?null:methodAnnotation.classes());
        exceptionAnnotationVO.setVariable(methodAnnotation.value());
        exceptionAnnotationVO.setMethodName(method.getName());
        // 若方法注解未指定classes，则使用类上注解的classes
        if(exceptionAnnotationVO.getAClass() == null){
            ExceptionAnnotation classAnnotation = ReflectionHelper.getAnnotation(method.getDeclaringClass(), ExceptionAnnotation.class);
            exceptionAnnotationVO.setAClass(classAnnotation.classes());
        }
        return exceptionAnnotationVO;
    }

    @Data
    private class ExceptionAnnotationVO{

        /**
         * Class whose field is looked up; it is null only while getExceptionVO has yet to take it
         * from the class-level annotation.
         */
        private Class aClass;

        private String methodName;

        private String variable;

        private String requestId;
    }
}
