/*
 * Jackson type token that makes a mapper read a value as String.
 */
package z9.drivers.dormakaba.eplex.api

import com.fasterxml.jackson.core.type.TypeReference

class ParseRawOrJsonStringTypeReference : TypeReference<String>() {}
