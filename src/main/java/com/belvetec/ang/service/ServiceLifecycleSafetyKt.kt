package com.belvetec.ang.service
