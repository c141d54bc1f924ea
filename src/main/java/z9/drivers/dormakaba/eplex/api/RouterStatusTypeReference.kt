/*
 * Jackson type token for reading JSON into a RouterStatusDto.
 */
package z9.drivers.dormakaba.eplex.api

import com.fasterxml.jackson.core.type.TypeReference

import z9.drivers.dormakaba.eplex.api.om.RouterStatusDto

class RouterStatusTypeReference : TypeReference<RouterStatusDto>() {}
