<?xml version="1.0" encoding="UTF-8"?>
<!-- The elements of a scenario (scenario_dictonary.xml), each linking to its page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:docu="urn:emds:docu">
  <xsl:template match="/docu:scenario">
    <html>
      <body>
        <h3><xsl:value-of select="docu:scenarioinfo/docu:name"/></h3>
        <p><xsl:value-of select="docu:scenarioinfo/docu:description"/></p>
        <ul>
          <xsl:for-each select="docu:scenarioelementinfo">
            <li>
              <a href="{docu:id}.xml" target="main"><xsl:value-of select="docu:name"/></a>
              <xsl:text> (</xsl:text><xsl:value-of select="docu:type"/><xsl:text>)</xsl:text>
            </li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
