/*
 * Orders cached leads by expected revenue, smallest first; a missing revenue was cached as 0.0.
 */
package com.vallania.admin.crm

import com.vallania.admin.data.CachedLeadEntity

class LeadsByExpectedRevenue : Comparator<CachedLeadEntity> {
    override fun compare(a: CachedLeadEntity, b: CachedLeadEntity): Int {
        return compareValues(a.expectedRevenue, b.expectedRevenue)
    }
}
