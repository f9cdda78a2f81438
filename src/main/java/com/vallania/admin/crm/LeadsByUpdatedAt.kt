/*
 * Orders cached leads by updatedAt ascending, which is the time each row was written to the local
 * cache.
 */
package com.vallania.admin.crm

import com.vallania.admin.data.CachedLeadEntity

class LeadsByUpdatedAt : Comparator<CachedLeadEntity> {
    override fun compare(a: CachedLeadEntity, b: CachedLeadEntity): Int {
        return compareValues(a.updatedAt, b.updatedAt)
    }
}
