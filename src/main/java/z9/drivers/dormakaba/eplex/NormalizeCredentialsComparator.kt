/*
 * Orders credentials by ascending id through compareValues, which places a null id before any
 * non-null one.
 */
package z9.drivers.dormakaba.eplex

import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto

class NormalizeCredentialsComparator : Comparator<LockCredentialDto> {

    override fun compare(a: LockCredentialDto, b: LockCredentialDto): Int {
        return compareValues(a.id, b.id)
    }
}
