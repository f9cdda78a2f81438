/*
 * Orders cached leads by title without regard to case by lowercasing both titles; empty titles
 * sort first.
 */
package com.vallania.admin.crm

import com.vallania.admin.data.CachedLeadEntity

class LeadsByTitle : Comparator<CachedLeadEntity> {
    override fun compare(a: CachedLeadEntity, b: CachedLeadEntity): Int {
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
