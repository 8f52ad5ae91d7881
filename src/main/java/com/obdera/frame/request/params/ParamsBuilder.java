/*
 * Builds a Params object that wraps one data value and returns it either as an object or as a
 * string.
 */
package com.obdera.frame.request.params;

/**
 * 请求参数的构造器
 */
public class ParamsBuilder {

	private Object data;

	public ParamsBuilder setData(Object data) {
		this.data = data;
		return this;
	}

	public Params build() {
		return new Params(data);
	}

	/**
	 * 请求参数
	 */
	public static class Params {
		private final Object data;

		Params(Object data) {
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		/**
		 * 参数的字符串形式
		 */
		public String getValue() {
			// null data stays null instead of becoming the text "null".
			return data == null ? null : String.valueOf(data);
		}
	}
}
