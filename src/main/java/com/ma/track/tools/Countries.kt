/*
 * Keeps a process-wide country table loaded from a JSON stream and answers lookups against it.
 * init must run before any find call; until then every lookup finds nothing. After parsing, spaces
 * are stripped from each code, so callers must pass codes without spaces. Single-result finders
 * return the first match or null, while findByCode returns every match.
 */
package com.ma.track.tools

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ma.track.model.Country

import java.io.InputStream

object Countries {
    private val countries = ArrayList<Country>()

    /**
     * Each call replaces the table with the given list.
     */
    fun init(json: InputStream) {
        // Reads exactly available() bytes in one read and decodes them with the platform default
        // charset.
        val size = json.available()
        val buffer = ByteArray(size)
        json.read(buffer)
        val stringJson = String(buffer)
        val type = object : TypeToken<List<Country>>() {}.type
        val countryList: ArrayList<Country> = Gson().fromJson(stringJson, type)
        countries.clear()
        countries.addAll(countryList)

        refactorCountryCode()
    }

    /**
     * Rewrites codes in place, so a code such as "1 234" is stored and matched as "1234".
     */
    private fun refactorCountryCode() {
        countries.forEach {
            if (it.code.contains(" ")) {
                it.code = it.code.replace(" ", "")
            }
        }
    }

    /**
     * Returns a new list, empty when nothing matches, because several entries may share one code.
     */
    fun findByCode(code: String): ArrayList<Country> {
        val findCountries = ArrayList<Country>()
        countries.forEach {
            if (it.code == code) {
                findCountries.add(it)
            }
        }
        return findCountries
    }

    fun findByCountryName(name: String): Country? {
        countries.forEach {
            if (it.country == name) {
                return it
            }
        }
        return null
    }

    /**
     * Compares the stored string with the decimal form of the number, so 7 matches "7" but not
     * "07"; findByIsoID matches the same way.
     */
    fun findByCountryID(id: Int): Country? {
        countries.forEach {
            if (it.id == id.toString()) {
                return it
            }
        }
        return null
    }

    fun findByISO(iso: String): Country? {
        countries.forEach {
            if (it.ISO_Code == iso) {
                return it
            }
        }
        return null
    }

    fun findByIsoID(isoID: Int): Country? {
        countries.forEach {
            if (it.iso == isoID.toString()) {
                return it
            }
        }
        return null
    }
}
