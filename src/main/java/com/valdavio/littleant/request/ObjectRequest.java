package com.valdavio.littleant.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;
import com.android.volley.VolleyError;
import com.valdavio.littleant.utils.Pagination;

import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * The callback of a server call, subclassed where the call is made, e.g.
 * new ObjectRequest&lt;Users, QXResponse&lt;List&lt;Users&gt;&gt;&gt;() {...}. The reply's result is parsed into
 * the type argument of R (T or List&lt;T&gt;), read from the subclass's type arguments; a type
 * variable there (an ObjectRequest&lt;T, ...&gt; made inside a generic class such as a list fragment
 * of T) is looked up in the class hierarchy of the enclosing instances.
 * Callbacks run on the main thread; onRequestStart just before the request goes out.
 */
public class ObjectRequest<T, R extends QXResponse<?>> {

    public void onRequestStart() {
    }

    public void onResponse(R response) {
    }

    public void onErrorResponse(VolleyError error) {
    }

    /** Parses a reply body; a reply with success false becomes a VolleyError carrying the server's msg. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public R parse(String body) throws VolleyError {
        JSONObject o;
        try {
            o = JSON.parseObject(body);
        } catch (RuntimeException e) {
            throw new VolleyError("服务器返回的数据有误", e);
        }
        if (o == null) {
            throw new VolleyError("服务器没有返回数据");
        }
        if (!o.getBooleanValue("success")) {
            String msg = o.getString("msg");
            throw new VolleyError(msg == null || msg.length() == 0 ? "请求失败" : msg);
        }
        QXResponse response = new QXResponse();
        if (o.get("result") != null) {
            // Parsed again from its text so that every type (also JSONObject subclasses) gets its own deserializer.
            response.setResult(JSON.parseObject(JSON.toJSONString(o.get("result")), getResultType()));
        }
        response.setPager(o.getObject("pager", Pagination.class));
        response.setObjects(o);
        return (R) response;
    }

    /** The type of the reply's result: R's type argument with type variables resolved. */
    public Type getResultType() {
        for (Class<?> c = getClass(); c != ObjectRequest.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == ObjectRequest.class) {
                Type r = ((ParameterizedType) sup).getActualTypeArguments()[1];
                if (r instanceof ParameterizedType) {
                    return resolve(((ParameterizedType) r).getActualTypeArguments()[0], this, 0);
                }
            }
        }
        return Object.class;
    }

    private static Type resolve(Type t, Object context, int depth) {
        if (depth > 20) {
            return Object.class;
        }
        if (t instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) t;
            Type[] args = p.getActualTypeArguments().clone();
            for (int i = 0; i < args.length; i++) {
                args[i] = resolve(args[i], context, depth + 1);
            }
            return new ParameterizedTypeImpl(args, p.getOwnerType(), p.getRawType());
        }
        if (t instanceof WildcardType) {
            return resolve(((WildcardType) t).getUpperBounds()[0], context, depth + 1);
        }
        if (t instanceof TypeVariable) {
            TypeVariable<?> v = (TypeVariable<?>) t;
            for (Object o = context; o != null; o = outer(o)) {
                Type bound = binding(v, o.getClass());
                if (bound != null) {
                    return resolve(bound, o, depth + 1);
                }
            }
            return Object.class;
        }
        return t;
    }

    /** What the class hierarchy of c gives for v, or null. */
    private static Type binding(TypeVariable<?> v, Class<?> c) {
        GenericDeclaration d = v.getGenericDeclaration();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == d) {
                TypeVariable<?>[] vars = ((Class<?>) d).getTypeParameters();
                for (int i = 0; i < vars.length; i++) {
                    if (vars[i].getName().equals(v.getName())) {
                        return ((ParameterizedType) sup).getActualTypeArguments()[i];
                    }
                }
            }
        }
        return null;
    }

    /** The enclosing instance of an inner or anonymous class instance, or null. */
    private static Object outer(Object o) {
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.isSynthetic() && f.getName().startsWith("this$")) {
                try {
                    f.setAccessible(true);
                    return f.get(o);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
