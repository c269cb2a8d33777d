package com.mirivia.json;

import com.mirivia.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Reflection helpers and the text forms of the values of the @Data fields.
 */
public final class ReflectUtils {

	private ReflectUtils() {
	}

	/**
	 * Extracts the first generic type argument of a parameterized field.
	 *
	 * @param field field to inspect
	 * @return the first generic parameter, wrapped in {@link Optional}
	 */
	public static Optional<Class<?>> getGenericClass(Field field) {
		if (field.getGenericType() instanceof ParameterizedType) {
			Type[] fieldArgTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
			if (fieldArgTypes.length > 0 && fieldArgTypes[0] instanceof Class)
				return Optional.of((Class<?>) fieldArgTypes[0]);
		}
		return Optional.empty();
	}

	/**
	 * Formats a discounts array as a {@code "x% + y%"} chain skipping near-zero entries.
	 *
	 * @param discounts array of percentage discounts
	 * @return formatted discount chain or {@code "0%"} if all entries are zero
	 */
	public static String toText(double[] discounts) {
		String text = Arrays.stream(discounts).filter(v -> !Utils.nearlyEqual(v, 0.0))
				.mapToObj(v -> Utils.formatDouble(v) + "%").collect(Collectors.joining(" + "));
		return text.isEmpty() ? "0%" : text;
	}

	/**
	 * @param values the values
	 * @return the values as a JSON array, {@code "[a,b,...]"}
	 */
	public static String toJson(double[] values) {
		return Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(",", "[", "]"));
	}
}
